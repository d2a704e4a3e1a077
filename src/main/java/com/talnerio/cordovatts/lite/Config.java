/*
 * Groups integer settings into two nested holders, ae and ttl, without logic.
 */
package com.talnerio.cordovatts.lite;

class Config {
	static class TTLConfig {
		int chunkCompressFactor;	
		int latentDim;	
    }

	static class AEConfig {
		int baseChunkSize;		
		int sampleRate;	

    }
     
	AEConfig ae;
	TTLConfig ttl;
}
