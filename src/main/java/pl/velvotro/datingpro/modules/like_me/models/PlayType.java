/*
 * Two play scopes; each constant must override toString, giving the lowercase word "global" or
 * "local".
 */
package pl.velvotro.datingpro.modules.like_me.models;

public enum PlayType {

    PLAY_GLOBAL {
        @Override
        public String toString() {
            return "global";
        }
    },

    PLAY_LOCAL {
        @Override
        public String toString() {
            return "local";
        }
    };

    @Override
    public abstract String toString();
}
