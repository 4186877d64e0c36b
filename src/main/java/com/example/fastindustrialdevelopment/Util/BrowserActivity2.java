package com.example.fastindustrialdevelopment.Util;

/**
 * The local project browser (drawer "open projet"): BrowserActivity's screen, opened with extra
 * "where" = " ", so it lists the projects saved in MySave.
 */
public class BrowserActivity2 extends BrowserActivity {
}
