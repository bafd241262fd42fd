package me.dortetix.rabbit.util;

public class Common {

    // The two hosts that publish the line list, tried in this order. By default they are the
    // stand-in line sources of stubs/ on this machine.
    public static String githubHtmlUrl = "http://localhost:8081/lines";
    /**
     * Not final, so the tests can point both at local mock servers.
     */
    public static String gitlabHtmlUrl = "http://localhost:8082/lines";
}
