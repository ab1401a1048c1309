/*
 * Stand-in for the Facebook SDK's Graph request: sends the path, parameters and HTTP method, with
 * the session's access token, to the in-process ads API stand-in and gives back its JSON reply.
 */
package com.facebook;

import android.os.Bundle;

import java.io.IOException;

import standin.AdsApiService;

public class Request {
	/**
	 * Throws IOException where the ads API can't be reached.
	 */
	public static String executeAndWait(Session session, String graphPath, Bundle parameters, String httpMethod) throws IOException {
		return AdsApiService.handle(session.getAccessToken(), graphPath, parameters, httpMethod);
	}
}
