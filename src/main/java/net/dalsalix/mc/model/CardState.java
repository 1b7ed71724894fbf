/*
 * Holds a card's uid in two forms, its name and label, and whether it is owned. Every value is set
 * once in the constructor, and there are no setters.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Card state for use when communicating with the server.
 */
public class CardState implements Serializable
{
    /**
     * Both uid forms are stored independently, and nothing here checks that they describe the same
     * card.
     */
    private String uidBase64;
    private String uidReadable;
    private String cardName;
    private String cardLabel;
    private boolean cardOwned;

    public CardState(String uidBase64, String uidReadable, String cardName, String cardLabel, boolean cardOwned)
    {
        this.uidBase64 = uidBase64;
        this.uidReadable = uidReadable;
        this.cardName = cardName;
        this.cardLabel = cardLabel;
        this.cardOwned = cardOwned;
    }

    public String getUidBase64()
    {
        return uidBase64;
    }

    public String getUidReadable()
    {
        return uidReadable;
    }

    public String getCardName()
    {
        return cardName;
    }

    public String getCardLabel()
    {
        return cardLabel;
    }

    public boolean isCardOwned()
    {
        return cardOwned;
    }
}
