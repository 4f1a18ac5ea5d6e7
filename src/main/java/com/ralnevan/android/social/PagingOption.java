package com.ralnevan.android.social;

/**
 * The paging asked for by the social list calls (People.getFriends, People.getFriendsWithGame,
 * Blacklist.checkBlacklist). Those calls are not supported yet and read nothing from it.
 */
public final class PagingOption {
}
