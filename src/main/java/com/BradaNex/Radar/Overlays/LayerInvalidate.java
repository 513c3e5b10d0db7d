package com.BradaNex.Radar.Overlays;

/**
 * One reload flag per map layer. True means the layer must be rebuilt.
 */
public class LayerInvalidate {
	
	private static final String mLogTag = LayerInvalidate.class.getSimpleName();
	
	/**
	 * The constants are indices into layers. They must stay distinct and below max_layers.
	 */
	public static int CITY=0;
	public static int COUNTY=1;
	public static int RDA=2;
	public static int METAR=3;
	public static int USER=4;
	public static int SN=5;
	public static int HAIL=6;
	public static int MESO=7;
	public static int TVS=8;
	public static int SCIT=9;
	
	/**
	 * Only indices 0..9 are used; the other slots are set only by invalidate_all.
	 */
	private int max_layers=20;
	
	private boolean layers[] =new boolean[max_layers];
	
	public LayerInvalidate() {
		
	}
	
	/**
	 * Call to invalidate all layers
	 */
	public void invalidate_all() {
		// This sets every slot, unused ones included, so each layer reloads on its next check.
		for (int i=0; i<layers.length; i++) {
			layers[i]=true;
		}
	}
	
	/**
	 * City Layer Must Reload
	 */
	public void invalidateCity(boolean bool) {
		// Callers pass false to clear the flag once the layer has reloaded.
		layers[CITY]=bool;
	}

	public boolean getCityState() {
		return layers[CITY];
	}

	
	/**
	 * County Layer Must Reload
	 */
	public void invalidateCounty(boolean bool) {
		layers[COUNTY]=bool;
	}
	
	public boolean getCountyState() {
		return layers[COUNTY];
	}
	
	/**
	 * RDA Layer Must Reload
	 */
	public void invalidateRDA(boolean bool) {
		layers[RDA]=bool;
	}
	
	public boolean getRDAState() {
		return layers[RDA];
	}
	
	/**
	 * METAR Layer Must Reload
	 */
	public void invalidateMETAR(boolean bool) {
		layers[METAR]=bool;
	}

	public boolean getMETARState() {
		return layers[METAR];
	}
	
	/**
	 * USER Layer Must Reload
	 */
	public void invalidateUSER(boolean bool) {
		layers[USER]=bool;
	}
	
	public boolean getUSERState() {
		return layers[USER];
	}

	/**
	 * SN Layer Must Reload
	 */
	public void invalidateSN(boolean bool) {
		layers[SN]=bool;
	}
	
	public boolean getSnState() {
		return layers[SN];
	}
	
	/**
	 * HAIL Layer Must Reload
	 */
	public void invalidateHAIL(boolean bool) {
		layers[HAIL]=bool;
	}
	
	public boolean getHAILState() {
		return layers[HAIL];
	}
	
	/**
	 * MESO Layer Must Reload
	 */
	public void invalidateMESO(boolean bool) {
		layers[MESO]=bool;
	}
	
	public boolean getMESOState() {
		return layers[MESO];
	}
	
	/**
	 * SCIT Layer Must Reload
	 */
	public void invalidateSCIT(boolean bool) {
		layers[SCIT]=bool;
	}
	
	public boolean getSCITState() {
		return layers[SCIT];
	}

	/**
	 * TVS Layer Must Reload
	 */
	public void invalidateTVS(boolean bool) {
		layers[TVS]=bool;
	}
	
	public boolean getTVSState() {
		return layers[TVS];
	}
	
	
}
