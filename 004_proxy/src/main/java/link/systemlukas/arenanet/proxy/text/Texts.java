package link.systemlukas.arenanet.proxy.text;

import net.kyori.adventure.text.Component;

/** The active message catalog behind an atomic swap, exposing only the resolved text. */
public final class Texts {

    /**
     * Volatile, so a catalog swapped in by replace is seen by other threads without locking.
     */
    private volatile MessageCatalog catalog;

    public Texts(MessageCatalog catalog) {
        this.catalog = catalog;
    }

    public void replace(MessageCatalog next) {
        this.catalog = next;
    }

    public Component chat(String key, String... pairs) {
        return catalog.chat(key, pairs);
    }

    public Component plain(String key, String... pairs) {
        return catalog.plain(key, pairs);
    }

    public Component render(String template, String... pairs) {
        return catalog.render(template, pairs);
    }

    /** The sentence for a rejection reason code; unknown codes fall back to the default one. */
    public String reason(String reasonKey) {
        // The catalog is read once, so has() and template() check the same catalog even if replace
        // runs in between.
        MessageCatalog current = catalog;
        String key = Msg.QUEUE_REASON_PREFIX + reasonKey;
        return current.template(current.has(key) ? key : Msg.QUEUE_REASON_PREFIX + "default");
    }
}
