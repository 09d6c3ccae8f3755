/*
 * Input for a permission check: the permissions, plus text describing them to the player.
 */
package com.melrerix.snake.data;

public class CheckAndGrantPermissionCmdData {
    public String[] permissions;
    public String[] permissionDesc;
}
