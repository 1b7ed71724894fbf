/*
 * Immutable, serializable description of a card: ownership flags, ids and names, the owner id and
 * the card's access keys. The constructor stores every value as given, with no checks.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.List;

public class CardContent implements Serializable
{
    /**
     * These fields are boxed, but the constructor takes primitive booleans, so for objects built
     * through it these getters never return null.
     */
    private final Boolean notOwnedByUser;
    private final Boolean canTakeOwnership;
    private final String cardId;
    private final String cardLabel;
    private final String cardHandle;
    private final String cardName;
    private final String ownerId;
    private final List<CardAccessKey> accessKeys;
    
    /**
     * The parameter order differs from the field order: ownerId comes third, before cardId.
     * Callers must keep this order, since the compiler cannot catch swapped String arguments.
     */
    public CardContent(
    		boolean notOwnedByUser, 
    		boolean canTakeOwnership, 
    		String ownerId, 
    		String cardId, 
    		String cardLabel, 
    		String cardHandle,
    		String cardName, 
    		List<CardAccessKey> accessKeys)
    {
    	this.notOwnedByUser = notOwnedByUser;
    	this.canTakeOwnership = canTakeOwnership;
        this.cardId = cardId;
        this.cardLabel = cardLabel;
        this.cardHandle = cardHandle;
        this.cardName = cardName;
        this.accessKeys = accessKeys;
		this.ownerId = ownerId;
    }

	public Boolean getNotOwnedByUser()
	{
		return notOwnedByUser;
	}

	public Boolean getCanTakeOwnership()
	{
		return canTakeOwnership;
	}
	
	public String getCardId()
	{
		return cardId;
	}

	public String getCardLabel()
	{
		return cardLabel;
	}

	public String getCardHandle()
	{
		return cardHandle;
	}

	public String getCardName()
	{
		return cardName;
	}

	public List<CardAccessKey> getAccessKeys()
	{
		return accessKeys;
	}


	public String getOwnerId() {
		return this.ownerId;
	}
}
