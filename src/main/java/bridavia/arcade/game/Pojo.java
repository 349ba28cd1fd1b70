package bridavia.arcade.game;

import java.io.File;

/**
 * One ROM row: the game's display name and its file in roms on external storage.
 */
public class Pojo {
    private String name;
    private File file;

    public Pojo(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
