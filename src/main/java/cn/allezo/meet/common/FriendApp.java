package cn.allezo.meet.common;

/**
 * 好友
 */
public class FriendApp {
}
