/*
 * Holds a card's id, owner account id, label and title. Only the id and title have setters; the
 * owner account id and label can only be read.
 */
package net.dalsalix.mc.model;

/**
 * A card bound to an owner account.
 */
public class BoundCard {

    private String id;
    private String ownerAccountId;
    private String label;
    private String title;

    /**
     * Leaves every field null until it is set.
     */
    public BoundCard() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
