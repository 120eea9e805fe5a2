package com.fenvavio.etmetb.manager;

/**
 * State relating to the User Interface of instruction trace view 
 * 
 */
public class InstructionTraceUiState {

	/**
	 * Defaults to false.
	 */
	protected boolean isContinuous;

	public void setContinuous(boolean value) {
		isContinuous = value;
	}
	
	public boolean getContinuous() {
		return isContinuous;
	}
	
}
