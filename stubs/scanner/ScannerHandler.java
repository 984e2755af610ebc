package scanner;

/** Stand-in for a barcode scanner plug-in part that DispatchTask reaches; only what it reads. */
import E7.PluginResult;

public class ScannerHandler {
    public PluginResult pendingResult;
}
