/*
 * Checks start-up and shared command handling: default files written on enable, language switching
 * through chunklang, refusal without permission, and tab completion for several commands.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BootTest extends PluginTest {

    @Test
    void enablesWithDefaultsAndDisables() throws Exception {
        boot();
        assertTrue(plugin.isEnabled());
        File data = new File(dir, "plugins/ChunkManager");
        assertTrue(new File(data, "lang/messages_en.yml").exists());
        // The written default config carries radius 3.
        assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("chunk-loading-radius: 3"));
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        tick(5);
    }

    @Test
    void chunklangListsSwitchesAndRefusesUnknownCodes() throws Exception {
        File lang = new File(dir, "plugins/ChunkManager/lang/messages_de.yml");
        lang.getParentFile().mkdirs();
        // The German file is written before boot so it gets listed; it defines only its name and
        // the change message.
        Files.writeString(lang.toPath(), "language-name: Deutsch\nlang-changed: 'Sprache: {lang}'\n");
        boot();
        String list = String.join("\n", console("chunklang"));
        assertTrue(list.contains("de") && list.contains("Deutsch") && list.contains("English"), list);
        assertTrue(list.contains("Usage: /chunklang"), list);
        // Unknown codes are refused and named in the reply.
        assertTrue(console("chunklang xx").get(0).contains("Unknown language: xx"));
        Player steve = join("Steve");
        // The code matches regardless of case, and the reply uses the German text with {lang}
        // filled in as Deutsch.
        assertTrue(as(steve, "chunklang DE").get(0).contains("Sprache: Deutsch"));
        // The choice is saved to config.yml.
        assertTrue(Files.readString(new File(dir, "plugins/ChunkManager/config.yml").toPath()).contains("language: de"));
        // A key the German file lacks comes back as the key itself.
        assertEquals("no-permission", plugin.getLanguageManager().getMessage("no-permission"));
    }

    @Test
    void senderWithoutAdminIsRefused() {
        boot();
        Player steve = join("Steve");
        // Removing op takes away the implicit admin rights.
        steve.setOp(false);
        List<String> reply = as(steve, "chunkstatus");
        assertEquals(1, reply.size());
        assertTrue(reply.get(0).contains("You do not have permission"));
        // Without permission, maintenance completion offers no auto choice.
        assertFalse(String.valueOf(server.tabComplete(steve, "maintenance ")).contains("auto"));
        steve.addPermission("chunkmanager.admin");
        // With chunkmanager.admin the full multi-line status is sent.
        assertTrue(as(steve, "chunkstatus").size() > 5);
    }

    @Test
    void tabCompletionOffersTheCommandsChoices() {
        boot();
        assertEquals(List.of("on", "off", "auto", "status"), server.tabComplete(server.getConsoleSender(), "maintenance "));
        assertEquals(List.of("add", "remove", "list", "clear"), server.tabComplete(server.getConsoleSender(), "cmfreeze "));
        // World names come first, then the preset counts.
        assertEquals(List.of("world", "world_nether", "5", "10", "25", "50"), server.tabComplete(server.getConsoleSender(), "cmpregen start "));
        // Only English is offered, since no other language file was written.
        assertEquals(List.of("en"), server.tabComplete(server.getConsoleSender(), "chunklang "));
    }
}
