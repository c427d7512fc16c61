/*
 * Groups the chat room data holders in one outer class: rooms and topics with their user lists,
 * room lists, links, mentions, server addresses, server configuration, and a status that wraps one
 * room with an ip string. ChatroomUser is the only static nested class. Every other nested class
 * is an inner class, so creating one needs an enclosing ChatroomDtoCluster instance. Chatroom and
 * ChatroomTopic reuse ChatroomUser for userlist, ChatroomList holds Chatroom entries, and
 * ChatroomStatus holds a single Chatroom.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChatroomDtoCluster {

    /**
     * Static, so it can be created without an outer instance, and it is the element type of both
     * userlist fields.
     */
    public static class ChatroomUser extends BaseDto {
        private static final long serialVersionUID = -9217285520253891226L;
        public String user_id;
        public String name;
        public String avatar;
    }

    public class ChatroomTopic extends BaseDto {
        private static final long serialVersionUID = 814327473188097565L;
        public String name;
        public String icon;
        public int num;
        public List<ChatroomUser> userlist;
    }

    public class ChatroomList extends BaseDto {
        private static final long serialVersionUID = -858065898591141761L;
        public List<Chatroom> results;
    }

    public class Chatroom extends BaseDto {
        private static final long serialVersionUID = -6521336873372530520L;
        public String room_id;
        /**
         * Flags such as is_full and lock are ints rather than booleans, so callers test them by
         * number.
         */
        public int is_full;
        public String topic;
        public String icon;
        public String desc;
        public int unread;
        public int lock;
        public String room_manager;
        public String topic_id;
        public List<ChatroomUser> userlist;
    }

    public class ChatroomLink extends BaseDto {
        private static final long serialVersionUID = -8307666527366935422L;
        public String url;
        public String icon;
        public String title;
    }
    
    /**
     * range is kept as a single String, so any positions in it must be parsed by the caller.
     */
    public class ChatroomMetion extends BaseDto {
        private static final long serialVersionUID = -138076579033097755L;
        public String user_id;
        public String user_name;
        public String range;
    }
    
    public class ChatroomServerInfo extends BaseDto {
        private static final long serialVersionUID = -3572908750711137303L;
        public String server;
        public String send_server;
    }
    
    /**
     * open_at and close_at are strings, so any time comparison must parse them first; the
     * remaining fields mix int flags and counts with text and image values.
     */
    public class ChatroomServerConfig extends BaseDto {
        private static final long serialVersionUID = 5435730630984340098L;
        public String waiting_bg_img;
        public String opening_bg_img;
        public int is_ready;
        public int already_in;
        public int is_open;
        public String open_at;
        public String close_at;
        public int population;
        public String discovery_web;
        public int cooling_time;
        public int send_message_duration;
        public int send_message_times;
        public String legal_txt;
        public String announce_txt;
        public String close_url;
        public String close_txt;
        public int room_capacity;
    }
    
    /**
     * Nests a full Chatroom rather than copying its fields, so room is null until it is set.
     */
    public class ChatroomStatus extends BaseDto {
        private static final long serialVersionUID = 2854575353378501664L;
        public Chatroom room;
        public String ip;
    }
    
}
