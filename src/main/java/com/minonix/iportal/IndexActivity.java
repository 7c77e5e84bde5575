package com.minonix.iportal;

/**
 * 原首页，现由MainActivity的首页标签代替；类名仍作为日志标签使用。
 */
public class IndexActivity {
}
