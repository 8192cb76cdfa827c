package org.obdarix.util.cpu;

import android.util.Log;

public class CpuDetect {

	static{
		String name= "";
		try{
			System.loadLibrary("pcpudetect");
			name = new CpuDetect().cpu();
		}catch(Throwable e){
			Log.w("CPU","unable to init cpudetect.");
		}
		// Assigned after the try, so getCpuName returns an empty string if loading the library or
		// the native call fails.
		cpuName = name;
	}
	static String cpuName;
	private CpuDetect(){

	}
	/** return cpu information */
	public static String getCpuName(){
		return cpuName;
	}
	
	
	/** obtain cpu result.*/
	private native String cpu();
}
