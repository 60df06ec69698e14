/*
 * Pairs a group code with a role code, both kept as strings.
 */
package com.wc.wisecreatehomeautomation.db;

public class RoleModel {
    // 角色表
    private String groupcode;// 场景组代码
    private String rolecode;

    /**
     * The group code accessors are camel case, while the role code accessors are all lowercase.
     */
    public String getGroupCode() {
        return groupcode;
    }

    public void setGroupCode(String groupcode) {
        this.groupcode = groupcode;
    }

    public String getrolecode() {
        return rolecode;
    }

    public void setrolecode(String rolecode) {
        this.rolecode = rolecode;
    }

}
