package com.ralnevan.android.jp;

import android.app.Activity;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;

import launcher.Phone;
import standin.NativeEngine;
import standin.StandIns;

/** What a JP user does in the tests (and on launcher.JpDevice): logs in on the JP login page, which the app opens. */
public final class JpUser {
	/** The stand-ins start with the JP user taro (500 coins), the JP game on the phone: its engine. */
	public static NativeEngine startGame(Phone phone) throws Exception {
		StandIns.start();
		StandIns.jp.register("taro", 500);
		phone.launch(Activity.class);
		return NativeEngine.startGame(phone.top().get());
	}

	/** The login dialog's web view, which also loads the hidden checks off the screen. */
	public static WebView loginView() throws Exception {
		// The field is private, so reflection reads it from the LoginController instance; renaming
		// it fails here at run time.
		Field dialog = JPLoginController.class.getDeclaredField("loginDialog");
		dialog.setAccessible(true);
		return ((LoginDialog) dialog.get(LoginController.getInstance())).webView;
	}

	/** The app opens the login dialog; the user logs in as USER; the token request follows hidden. */
	public static void logIn(Phone phone, String user) throws Exception {
		Ralnevan.showLoginDialog();
		phone.settle();
		phone.command("page /_lg?sso=login&user_id=" + user);
		phone.settle();
		// play() runs what the login view has loaded, which is the hidden token request.
		phone.play(loginView());
	}
}
