/*
 * Plain mutable pair of a Program and a string, with package-private fields and accessors; unlike
 * Program it is not Serializable.
 */
package com.ys.bean;

public class MobileProgram{
	 
	    Program program;
	    String numString;
	    
		public Program getProgram() {
			return program;
		}
		public String getNumString() {
			return numString;
		}
		public void setProgram(Program program) {
			this.program = program;
		}
		public void setNumString(String numString) {
			this.numString = numString;
		}
	  
}
