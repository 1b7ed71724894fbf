package net.dalsalix.mc.dao;

import java.util.List;
import java.util.Set;

/**
 * Basic interface to a data access object.
 *
 * @param <T> Stored type.
 */
public interface Dao<T> {

    /**
     * Retrieves an item from storage. Return null if not found.
     * @param partition Storage partition.
     * @param key The unique id of the item.
     * @return The item or null if not found.
     */
    T get(String partition, String key);

    /**
     * Saves an item to storage.
     * @param partition Storage partition.
     * @param key Identifier to access the stored item later.
     * @param data Data to store.
     */
    void save(String partition, String key, T data);

    /**
     * Removes the item from storage.
     * @param partition Storage partition.
     * @param key Identifier of the item.
     */
    void delete(String partition, String key);

    /**
     * Removes the entire partition.
     * @param partition The partition to delete.
     */
    void deletePartition(String partition);

    /**
     * Returns all data in the partition.
     * @param partition The requested partition.
     * @return The data. Never returns null.
     */
    List<T> getAll(String partition);

    /**
     * Returns all keys in the partition.
     * @param partition The requested partition.
     * @return The keys. Never returns null.
     */
    Set<String> getAllKeys(String partition);

    /**
     * Performs upgrades for new data version.
     *
     * @param oldVersion The old version before upgrade.
     */
    void upgrade(int oldVersion);
}
