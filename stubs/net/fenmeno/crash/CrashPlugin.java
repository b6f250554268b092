// Stand-in for the maker's shared crash library's Capacitor plugin, which is not in this repo:
// it registers with the bridge and loads, nothing more. Home's own crash capture is in
// InstallerPlugin.load.
package net.fenmeno.crash;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Crash")
public class CrashPlugin extends Plugin {}
