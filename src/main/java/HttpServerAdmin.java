/*
 * Turns the command line into an option map and prints the result of the control command run on
 * it. The first argument picks the command; -h prints help, and any other word prints the usage
 * message.
 */
import java.util.HashMap;

/**
 * Start of HttpServerAdmin: HttpServerAdmin commandname commandoptions -sinst <http instance> -d <serverroot>
 */
public class HttpServerAdmin {

    public static void main(String[] args) throws Exception {
        // An option followed by a value maps to it; a flag such as -start maps to null.
        HashMap options = new HashMap();
        for (int i = 1; i < args.length; i++) {
            // Options start at index 1 because args[0] is the command. A value is taken only if a
            // next argument exists and does not start with "-"; e.g. "-cl defaultclass -stop"
            // gives -cl=defaultclass and -stop=null.
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                options.put(args[i], args[++i]);
            } else {
                options.put(args[i], null);
            }
        }
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("-h")) {
            CmdUtil.Usage();
        } else if (command.equals("control")) {
            System.out.println(new ControlCommand().process(options));
        } else {
            CmdUtil.usage();
        }
    }
}
