/*
 * Holds static ids and a debug flag as shared config values.
 */
package com.galravik.rpgwar.uc;

public class UCSdkConfig {
	public static int cpId = 33271;
	public static int gameId = 538942;//游戏编号
	public static int serverId = 3125;
	public static boolean debugMode = false;//是否打印日志.
}
