package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Minecraft's PlayerManager (class_3324): the online players and the operators. The
 * host adds and removes them; backends may read them from any thread.
 */
public final class class_3324 {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
    public final Set<GameProfile> operators = ConcurrentHashMap.newKeySet();

    public List<class_3222> method_14571() {
        return players;
    }

    public boolean method_14569(GameProfile profile) {
        return operators.contains(profile);
    }
}
