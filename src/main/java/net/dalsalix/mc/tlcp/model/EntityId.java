package net.dalsalix.mc.tlcp.model;

/**
 * Full identifier of an entity, consisting of an optional parent id component and the own id
 * component.
 */
public class EntityId {

    /**
     * Id of the parent, or null if the entity has no parent.
     */
    private final EntityId parentId;

    /**
     * The own id of the entity.
     */
    private final byte[] ownId;

    /**
     * Creates a new instance of this class.
     * @param parentId Optional id of the parent entity, null if the entity doesn't have a parent.
     * @param ownId Own ID component of the entity.
     */
    public EntityId(EntityId parentId, byte[] ownId) {

        this.parentId = parentId;
        // The array is kept as given. Object identity is used for equals and hashCode, so two ids
        // with equal bytes are not equal.
        this.ownId = ownId;
    }

    public EntityId getParentId() {
        return this.parentId;
    }

    public byte[] getOwnId() {
        return this.ownId;
    }
}
