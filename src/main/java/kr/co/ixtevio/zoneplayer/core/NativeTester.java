/*
 * Picks and loads the device-specific native libraries and gathers device facts for the player.
 * Loading the class first loads the utils library, which makes the native isNeon and CommandNative
 * calls usable. loadFFmpegLibrary and loadZoneplayerLibrary then build library names from the
 * primary ABI, NEON support, SDK level and manufacturer. CPU vendor and max clock are read by
 * running cat on system files and parsing the text it prints.
 */
package kr.co.ixtevio.zoneplayer.core;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public class NativeTester {
    native boolean  isNeon();
    native int		CPUFamily();
    public native String CommandNative(long lCommand, long lParam1, long lParam2, long lParam3, String strParam4, String strParam5, String strParam6);

    /**
     * These Build values are captured once, at class initialization; of them only __MANUFACTURER
     * is read in this class.
     */
    static String __OSVERSION      = System.getProperty("os.version");   // OS version
    static String __RELEASE        = Build.VERSION.RELEASE;      // OS version
    static String __DEVICE         = Build.DEVICE;               // device
    static String __MODEL          = Build.MODEL;                // model
    static String __PRODUCT        = Build.PRODUCT;              // product
    static String __BRAND          = Build.BRAND;                // brand
    static String __DISPLAY        = Build.DISPLAY;              // display
    static String __CPU_ABI        = Build.CPU_ABI;              // cpu_abi
    static String __CPU_ABI2       = Build.CPU_ABI2;             // cpu_abi2
    static String __UNKNOWN        = Build.UNKNOWN;              // unknown
    static String __HARDWARE       = Build.HARDWARE;             // hardware
    static String __ID             = Build.ID;                   // id
    static String __MANUFACTURER   = Build.MANUFACTURER;         // manufacturer
    static String __SERIAL         = Build.SERIAL;               // serial
    static String __USER           = Build.USER;          		// user
    static String __HOST           = Build.HOST;

    static int    ANDROID_CPU_FAMILY_UNKNOWN   = 0;
    static int    ANDROID_CPU_FAMILY_ARM       = 1;
    static int    ANDROID_CPU_FAMILY_X86       = 2;
    static int    ANDROID_CPU_FAMILY_MIPS      = 3;
    static int    ANDROID_CPU_FAMILY_ARM64     = 4;
    static int    ANDROID_CPU_FAMILY_X86_64    = 5;
    static int    ANDROID_CPU_FAMILY_MIPS64    = 6;
    static int    ANDROID_CPU_FAMILY_MAX       = 7;

    static {
    	// This runs before any native method of this class can be called, so the library has to
    	// load here. Any ABI containing "x86", x86_64 included, gets "zoneutils-x86". A load
    	// failure is not caught here, so class initialization fails, unlike the two load methods
    	// below.
    	String LIBNAME = "zoneutils";
    	String ABIS = GetABIS();

    	if( ABIS.contains("x86") ) LIBNAME = LIBNAME + "-" + "x86";
        System.loadLibrary(LIBNAME);
    };


    /**
     * Maps the SDK level to a library-name suffix. For example, 18 gives "-jb", 19 and 20 give
     * "-kk", and 23 gives "-mm". Levels 24 and up fall through to "-high", and 13 or lower give an
     * empty suffix.
     */
    static String getVersionAliasLibname()
    {
    	String strLibName = "";

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        	strLibName = "";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
    		strLibName = "";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
    		strLibName = "";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
    		strLibName = "";
    	} else if (Build.VERSION.SDK_INT == 13) {
    		strLibName = "";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		strLibName = "-ics";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    		strLibName = "-ics";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
    		strLibName = "-jb";
    	} else if (Build.VERSION.SDK_INT == 17) {
    		strLibName = "-jb";
    	} else if (Build.VERSION.SDK_INT == 18) {
    		strLibName = "-jb";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
    		strLibName = "-kk";
    	} else if (Build.VERSION.SDK_INT == 20) {
    		strLibName = "-kk";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
    		strLibName = "-lp";
    	} else if (Build.VERSION.SDK_INT == 22) {
    		strLibName = "-lp";
    	} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
    		strLibName = "-mm";
    	} else {
    		strLibName = "-high";
    	}

        
        return strLibName;        

    }
    @SuppressWarnings("resource")
	public static String GetSystemInfoFromADBCat(String filename) {
		// If starting the process or reading fails, the stack trace is printed and whatever was
		// read so far is returned trimmed, possibly empty.
		String line = "";

		try {

	        // Run /system/bin/cat
	        String[] cmd = new String[2];
	        cmd[0] = "/system/bin/cat";
	        cmd[1] = filename;

	        // Execute the command
	        java.lang.Process process = new ProcessBuilder(cmd).start();

	        // Read the output
	        InputStream is = process.getInputStream();
	        byte[] buffer = new byte[1024];
	        int nRead;
	        while ((nRead = is.read(buffer)) != -1) {
	            System.out.println(new String(buffer, 0, nRead));
	                line += new String(buffer, 0, nRead);
	        }
	        is.close();
	        process.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return line.trim();
	}

	/**
	 * The name is "ffmpeg", plus "-neon" when the native NEON check passes, plus "-high" on SDK 23
	 * or later. Any x86 ABI uses "ffmpeg-x86" instead. An ARM device with NEON on SDK 24 loads
	 * "ffmpeg-neon-high". Creating a NativeTester here guarantees the static block has already
	 * linked isNeon.
	 */
	public static void loadFFmpegLibrary()
	{
		String LIBNAME = "";
		String strABI	= GetABIS();

		if( !strABI.contains("x86") ) {
			LIBNAME = "ffmpeg";
			boolean isNeon = (new NativeTester()).isNeon();

			if (isNeon) {
				LIBNAME += "-neon";
			}

			if (Build.VERSION.SDK_INT >= 23){
				LIBNAME += "-high";
			}
		} else {
			LIBNAME = "ffmpeg-x86";
		}

		// A missing library is swallowed here; it only shows up later as an UnsatisfiedLinkError
		// on the first native call that needs it.
		try {
			System.loadLibrary(LIBNAME);
		} catch (UnsatisfiedLinkError e) {
			// ffmpeg library not available
		}
	}

	/**
	 * Suffixes are appended in a fixed order: NEON, the SDK alias, "-a" for the manufacturer match
	 * on SDK 16 to 18, then "-x86". An ARM NEON device on SDK 23 loads "zoneplayer-neon-mm"; an
	 * x86 device on SDK 19 loads "zoneplayer-kk-x86".
	 */
	public static void loadZoneplayerLibrary()
	{
		String LIBNAME = "zoneplayer";
		String ABIS = GetABIS();

		if( !ABIS.contains("x86") ) {
			boolean isNeon = (new NativeTester()).isNeon();

			if (isNeon) {
				LIBNAME += "-neon";
			}

		}

		LIBNAME += getVersionAliasLibname();

	    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ||
	    	Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 ||
	    	Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    		if(__MANUFACTURER.toUpperCase().contains("ROCKCHIP")) {
	    		    LIBNAME += "-a";
	    		}
	    }
		if( ABIS.contains("x86") ) {
			LIBNAME += "-" + "x86";
		}

		try {
			System.loadLibrary(LIBNAME);
		} catch (UnsatisfiedLinkError e) {
			// zoneplayer library not available
		}

	}
    public static  String GetCPUMaxClock() {
    	return GetSystemInfoFromADBCat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }
    /**
     * Lowercases /proc/cpuinfo, finds the first "hardware", and keeps the text after the next
     * colon up to the end of that line. For example, "Hardware\t: ABC 1\n" yields "abc 1". It
     * returns empty when there is no "hardware". With no colon, the line is kept starting at
     * "hardware".
     */
    public static  String GetCPUVender() {

    	String line	= GetSystemInfoFromADBCat("/proc/cpuinfo").toLowerCase();
    	int index = line.indexOf("hardware");
    	if (index < 0){
    		return "";
    	}

    	line = line.substring(index);
    	index = 0;

        for(index = 0; index < line.length(); index++)
        {
            if(line.charAt(index) == ':')	{ line = line.substring(index+1); break; }
        }

		index = line.indexOf("\n");
    	if (index >= 0){
    		line = line.substring(0, index);
    	}

    	return line.trim();
    }

    /**
     * On SDK 21 and up this uses the first, preferred entry of SUPPORTED_ABIS; older devices
     * report CPU_ABI. Callers only test whether the result contains "x86".
     */
    static String GetABIS()
    {

    	String ret;

    	if(Build.VERSION.SDK_INT >= 21)
    	ret = Build.SUPPORTED_ABIS[0];
    	else
        ret = Build.CPU_ABI;

    	return ret;
    }

    /**
     * Gives the mode SetCodec uses for auto. It is 2 on SDK 24 or later, or when the uppercased
     * model contains the listed text; otherwise it is 0.
     */
    static int GetAutoModeNumber()
    {
    	int nResult = 0;

    	if(Build.VERSION.SDK_INT >= 24) nResult = 2;
    	else if(Build.MODEL.toUpperCase().contains("ETOOS")) nResult = 2;

    	return nResult;
    }

    static public void ProcessNice(int nEnable)
    {
    	NativeTester n = new NativeTester();
    	n.CommandNative(350, 1, nEnable, 0, "", "", "");
    }    
    
}
