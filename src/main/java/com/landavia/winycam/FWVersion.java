/*
 * Holds a parsed firmware version and formats it for display.
 */
package com.landavia.winycam;

public class FWVersion {
	public String projectName; 
	public String modelName;
	public int major;
	public int minor;
	public int build_date;
	public int model;

	@Override
	public String toString() {
		String version = "";
		String strModel = getModel();

		// Pads build_date to three digits: major 1, minor 2, build 7 prints "1.2.007", then
		// "(model)" when a model is set.
		if(build_date < 10){
			version += major + "." + minor + ".00" + build_date ;
		}else if(build_date < 100){
			version += major + "." + minor + ".0" + build_date ;
		}else{
			version += major + "." + minor + "." + build_date ;
		}

		if(strModel!=null) version +=  "(" + strModel + ")" ;
		return version;
	}

	public String getModel() {
		return modelName;
	}

	public void setModel(String _modelName){
		modelName = _modelName;
	}

	public int getVersionSVN(){
		// Ignores major: minor 2 and build 34 give 2034.
		return minor * 1000 + build_date;
	}

}
