package com.ibm.jvm.ras.dump.plugins;

class CpuDetails {

	private final STGlobalData sTGlobalData; 
	
	int onlineCPUs =0;
		
	CpuDetails(STGlobalData sTGlobalData) {
		this.sTGlobalData = sTGlobalData;
		// Read once here. Later changes to the item do not show in report.
		onlineCPUs = this.sTGlobalData.getIntItem("onlineCPUs");
	}
	

	/**
	 * @param strategy the strategy the cpu count is written to
	 */
	void report(OutputStrategy strategy) {

		// Prints, for example, "Cpu Count         : 4 (variable)" when GC threads are changeable.
		strategy.output("Cpu Count         : " + 
				onlineCPUs +
				(sTGlobalData.isGcThreadsChangeable() ?
						" (variable)" :
						""));		
		
	}

}
