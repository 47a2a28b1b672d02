/*
 * Holds one message area: its name and path, fixed at construction, plus a description, an uplink
 * address, counters, a next free UID, a last-read value and two message lists. addMessage and
 * addNewMessage fill the messages and newMessages lists, and the getters return those live lists,
 * so callers' changes show up here. The unread count carries a flag that separates a counted zero
 * from a count never set.
 */
package com.telvarix.aftershock;

import java.util.ArrayList;

public class Area {
    private ArrayList<FTNMessage> newMessages;
    private ArrayList<FTNMessage> messages;
    private String name;
    private String description;
    private String path;
    private FTNAddress uplink;
    private int messagesNumber;
    private int unreadNumber;
    private long nextFreeUid;
    /**
     * False until setUnreadNumber is first called, so callers can tell a counted zero from an
     * unknown count.
     */
    private boolean unreadKnown;

    private long lastRead;

    Area(String name, String path) {
        this.name = name;
        this.path = path;
        newMessages = new ArrayList<FTNMessage>();
        messages = new ArrayList<FTNMessage>();
        unreadKnown = false;
    }

    public String getName() {
        return name;
    } // we do not need setter

    public String getDescription() {
        return description;
    }

    public FTNAddress getUplink() {
        return uplink;
    }

    public String getPath() {
        return path;
    } // we do not need setter

    public int getMessagesNumber() {
        return messagesNumber;
    }

    public long getNextFreeUid() {
        return nextFreeUid;
    }

    public long getLastRead() {
        return lastRead;
    }

    /**
     * Returns the list held here, not a copy, so changes made through it alter this area.
     */
    public ArrayList<FTNMessage> getMessages() {
        return messages;
    }

    public ArrayList<FTNMessage> getNewMessages() {
        return newMessages;
    }

    public boolean isUnreadKnown() {
        return unreadKnown;
    }

    public int getUnreadNumber() {
        return unreadNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUplink(FTNAddress uplink) {
        this.uplink = uplink;
    }

    public void setMessagesNumber(int messagesNumber) {
        this.messagesNumber = messagesNumber;
    }

    public void setNextFreeUid(long nextFreeUid) {
        this.nextFreeUid = nextFreeUid;
    }

    public void setLastRead(long lastRead) { this.lastRead = lastRead; }

    /**
     * Setting any count, zero included, marks the unread number as known; nothing here clears that
     * flag again.
     */
    public void setUnreadNumber(int unreadNumber) {
        this.unreadNumber = unreadNumber;
        unreadKnown = true;
    }

    public void addMessage(FTNMessage message) {
        messages.add(message);
    }

    public void addNewMessage(FTNMessage message) {
        newMessages.add(message);
    }
}
