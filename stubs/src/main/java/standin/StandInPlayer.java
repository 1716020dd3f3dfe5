// Stand-in for a game client (stubs/): a player of the stand-in server. Each resource pack offered to it goes
// out as a packet through the ProtocolLib listeners; one that none cancels is received, printed and kept.
package standin;

import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

public class StandInPlayer implements Player {
    // the resource-pack packets received: strings url, hash (lowercase hex or ""), prompt (null without one)
    public final List<PacketContainer> received = new CopyOnWriteArrayList<>();
    public volatile String kickMessage;
    private final StandInServer server;
    private final String name;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public void kickPlayer(String message) {
        server.players.remove(name);
        kickMessage = message;
        System.out.println(name + " was kicked: " + message);
    }

    public void setResourcePack(String url) { setResourcePack(url, null); }

    public void setResourcePack(String url, byte[] hash) { send(url, hash, null); }

    /**
     * force is ignored here; a real server sends it to the client.
     */
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) { send(url, hash, prompt); }

    private void send(String url, byte[] hash, String prompt) {
        String hex = hash == null ? "" : HexFormat.of().formatHex(hash);
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ADD_RESOURCE_PACK);
        packet.getStrings().write(0, url).write(1, hex).write(2, prompt);
        if (server.sendPacket(this, packet)) {
            received.add(packet);
            System.out.println(name + " received resource pack " + url + " (hash " + hex + ")");
        }
    }
}
