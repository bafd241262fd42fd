package me.dortetix.rabbit.core;

public class XiaoHaVpnService {

    // Whether the VPN runs on the chosen line; choosing another line clears it.
    public static boolean IsRunning = false;
}
