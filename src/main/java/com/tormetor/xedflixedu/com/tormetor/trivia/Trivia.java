/*
 * Holds the values of one trivia. The constructor sets every private field once, and there are no
 * setters. Getters expose five of them: id, name, reward, the live flag and the channel. The class
 * is Serializable, and its Channel field is too, which is what lets the whole object be
 * serialized.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import java.io.Serializable;

/**
 * One trivia game as TriviaList reads it; it travels to TriviaActivity as the "trivia_obj" extra.
 */
public class Trivia implements Serializable {
    private String id;
    private String name;
    private String reward;
    private String details;
    private String termsAndConditions;
    private boolean isLive;
    private boolean hasCompleted;
    /**
     * Channel implements Serializable. Without that, serializing a Trivia would fail on this
     * field.
     */
    private Channel channel;

    public Trivia(String id, String name, String reward, String details,
                  String termsAndConditions, boolean isLive, boolean hasCompleted,
                  Channel channel) {
        this.id = id;
        this.name = name;
        this.reward = reward;
        this.details = details;
        this.termsAndConditions = termsAndConditions;
        this.isLive = isLive;
        this.hasCompleted = hasCompleted;
        this.channel = channel;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReward() {
        return reward;
    }

    public boolean isLive() {
        return isLive;
    }

    public Channel getChannel() {
        return channel;
    }
}
