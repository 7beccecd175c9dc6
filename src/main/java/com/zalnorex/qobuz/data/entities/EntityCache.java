/*
 * EntityCache keeps one static, fixed-capacity C4MCache per entity class, shared across the whole
 * process. Its public methods are static synchronized, so calls from different threads take turns
 * on the class lock. getCache picks the cache by comparing the class exactly and returns null for
 * any class it does not list. Album is keyed by String and every other listed class by Long.
 * addToCache takes its key from entity.id, so the id must be set before an entity is cached.
 */
package com.zalnorex.qobuz.data.entities;

import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.utils.C4MCache;

import java.util.List;

public class EntityCache {
    /**
     * Capacities passed to each C4MCache constructor. The playing-list track cache holds twice as
     * many entries as the others.
     */
    private static final int PLAYLIST_CACHE_SIZE = 50;
    private static final int TRACK_CACHE_SIZE = 50;
    private static final int PLAYLIST_TRACK_CACHE_SIZE = 50;
    private static final int ALBUM_CACHE_SIZE = 50;
    private static final int OWNER_CACHE_SIZE = 50;
    private static final int ARTIST_CACHE_SIZE = 50;
    private static final int PLAYINGLIST_TRACK_CACHE_SIZE = 100;

    private static C4MCache<Long, Playlist> playlistCache = new C4MCache<Long, Playlist>(
            PLAYLIST_CACHE_SIZE);
    private static C4MCache<Long, Track> trackCache = new C4MCache<Long, Track>(
            TRACK_CACHE_SIZE);
    private static C4MCache<Long, PlaylistTrack> playlistTrackCache = new C4MCache<Long, PlaylistTrack>(
            PLAYLIST_TRACK_CACHE_SIZE);
    private static C4MCache<String, Album> albumCache = new C4MCache<String, Album>(
            ALBUM_CACHE_SIZE);
    private static C4MCache<Long, Owner> ownerCache = new C4MCache<Long, Owner>(
            OWNER_CACHE_SIZE);
    private static C4MCache<Long, Artist> artistCache = new C4MCache<Long, Artist>(
            ARTIST_CACHE_SIZE);
    private static C4MCache<Long, PlayingListTrack> playinglistTrackCache = new C4MCache<Long, PlayingListTrack>(
            PLAYINGLIST_TRACK_CACHE_SIZE);


    /**
     * A null entity is ignored. The cache is chosen by the entity's runtime class and keyed by its
     * current id.
     */
    public static synchronized <T extends DatabaseEntity> void addToCache(T entity) {
        if (entity != null) {
            C4MCache<Object, T> cache = (C4MCache<Object, T>) getCache(entity.getClass());
            cache.put(entity.id, entity);
        }
    }

    /**
     * The cast is unchecked and relies on getCache returning the cache that matches classOfEntity.
     * Callers treat a null result as a miss.
     */
    public static synchronized <T extends DatabaseEntity> T getFromCache(Class<T> classOfEntity, Object id) {
        C4MCache<Object, T> cache = (C4MCache<Object, T>) getCache(classOfEntity);
        return cache.get(id);
    }

    public static synchronized <T extends DatabaseEntity> void removeFromCache(Class<T> classOfEntity, Object id) {
        C4MCache<Object, T> cache = (C4MCache<Object, T>) getCache(classOfEntity);
        cache.remove(id);
    }

    public static synchronized <T extends DatabaseEntity> void clearCache(Class<T> classOfEntity) {
        C4MCache<Object, T> cache = (C4MCache<Object, T>) getCache(classOfEntity);
        cache.clear();
    }

    /**
     * Compares classes with ==, so only these exact classes are matched.
     */
    private static C4MCache<? extends Object, ? extends DatabaseEntity> getCache(Class<? extends DatabaseEntity> classOfEntity) {
        C4MCache<? extends Object, ? extends DatabaseEntity> cache = null;
        if (classOfEntity == Playlist.class) {
            cache = playlistCache;
        } else if (classOfEntity == Track.class) {
            cache = trackCache;
        } else if (classOfEntity == PlaylistTrack.class) {
            cache = playlistTrackCache;
        } else if (classOfEntity == Album.class) {
            cache = albumCache;
        } else if (classOfEntity == Owner.class) {
            cache = ownerCache;
        } else if (classOfEntity == Artist.class) {
            cache = artistCache;
        } else if (classOfEntity == PlayingListTrack.class) {
            cache = playinglistTrackCache;
        }

        return cache;
    }

    /**
     * Removes the entries for every key in keyList, working through the cache's key set.
     */
    public static synchronized <KeyType> void removeFromCache(List<? extends KeyType> keyList, Class<? extends DatabaseEntity> entityClass) {
        C4MCache<? extends Object, ? extends DatabaseEntity> cache = getCache(entityClass);
        cache.keySet().removeAll(keyList);
    }


    /**
     * Same as the generic removeFromCache above, but takes the key first and the entity class
     * second.
     */
    public static synchronized <KeyType> void removeFromCache(KeyType key, Class<? extends DatabaseEntity> entityClass) {
        C4MCache<? extends Object, ? extends DatabaseEntity> cache = getCache(entityClass);
        cache.remove(key);
    }
}
