/*
 * Wraps an array of Info entries; the setter and constructor store the array reference itself.
 */
package bridavia.arcade.game;

class Game_array {
    Info[] more_games;

    public Game_array(Info[] more_games) {
        this.more_games = more_games;
    }

    public Info[] getMore_games() {
        return more_games;
    }

    public void setMore_games(Info[] more_games) {
        this.more_games = more_games;
    }
}
