/*
 * Read-only holder for one line of the decoded list. It has no setters, so each field keeps
 * whatever value it was given when the list was parsed.
 */
package me.dortetix.rabbit.model;

/**
 * One line of the decoded line list.
 */
public class VpnServiceModel {

    private int id;
    private String nickname;
    private String nickname_en;
    private String vpn_addr;
    private String vpn_remark;
    /**
     * An int flag. When the test saves the free line it picked, both this flag and is_ban are
     * stored as 0.
     */
    private int is_vip;
    private int is_ban;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNickname_en() {
        return nickname_en;
    }

    public String getVpn_addr() {
        return vpn_addr;
    }

    public String getVpn_remark() {
        return vpn_remark;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public int getIs_ban() {
        return is_ban;
    }
}
