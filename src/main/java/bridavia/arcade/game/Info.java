/*
 * Plain holder for one game entry: its title, image URL, download link and about text, each a
 * mutable String with a getter and setter. Game_array groups these into an array.
 */
package bridavia.arcade.game;

class Info {
    String game_tittle;
    String image_url;
    String download_link;
    String about_txt;

    /**
     * All four parameters are Strings, so callers must keep this order; a swapped pair is not
     * caught.
     */
    public Info(String game_tittle, String image_url, String download_link, String about_txt) {
        this.game_tittle = game_tittle;
        this.image_url = image_url;
        this.download_link = download_link;
        this.about_txt = about_txt;
    }

    public String getGame_tittle() {
        return game_tittle;
    }

    public void setGame_tittle(String game_tittle) {
        this.game_tittle = game_tittle;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getDownload_link() {
        return download_link;
    }

    public void setDownload_link(String download_link) {
        this.download_link = download_link;
    }

    public String getAbout_txt() {
        return about_txt;
    }

    public void setAbout_txt(String about_txt) {
        this.about_txt = about_txt;
    }
}
