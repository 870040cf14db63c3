/*
 * Builds the game_info Core event, copying the current user's role data into properties when the
 * event is constructed.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Core 事件 "game_info"：当前用户的游戏角色信息（服务器、角色、等级、VIP 等级、是否付费）
 */
public class BiGameInfoEvent extends BiBaseEvent implements Proguard {
    public BiGameInfoEvent() {
        super("game_info", EventTag.Core);
        UserInfo user = ContextConstantUtils.getCurrentUser();
        // Without a current user the event carries only the base properties and none of the six
        // role fields.
        if (user != null) {
            properties.addProperty("server_id", user.getGameServerId());
            properties.addProperty("role_id", user.getGameUserId());
            properties.addProperty("role_name", user.getGameUserName());
            properties.addProperty("level", user.getLevel());
            properties.addProperty("vip_level", user.getVipLevel());
            properties.addProperty("is_paid_user", user.isPaidUser());
        }
    }
}
