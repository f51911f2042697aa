/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

/** A message of a type and payload sent to one of the player's parts. */
public final class e0_2 {
    public final C_2 player;
    public final Object target;
    public int type;
    public Object payload;

    e0_2(C_2 player, Object target) {
        this.player = player;
        this.target = target;
    }

    public e0_2 e(int type) {
        this.type = type;
        return this;
    }

    public e0_2 d(Object payload) {
        this.payload = payload;
        return this;
    }

    public e0_2 c() {
        player.handleMessage(target, type, payload);
        return this;
    }
}
