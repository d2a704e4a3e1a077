package com.talnerio.cordovatts;

/**
 * STAND-IN, not the real sign-in service: the federated sign-in (a third-party account service) is
 * not rebuilt here. This plain stand-in signs nobody in: login and userToken answer "" (the plug-in
 * then replies "failed"), and logout answers "ok".
 */
public class FederatedAuth {

	public void login(String provider, FederatedAuthCallback callback) {
		callback.message("");
	}

	public void userToken(String provider, FederatedAuthCallback callback) {
		callback.message("");
	}

	public void logout(FederatedAuthCallback callback) {
		callback.message("ok");
	}
}
