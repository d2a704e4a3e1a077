/*
 * A callback type; subclasses override message to act on the reply.
 */
package com.talnerio.cordovatts;

/**
 * No-op hook for subclasses; message carries the sign-in service's answer.
 */
public class FederatedAuthCallback {

	public void message(String msg) {

	}
}
