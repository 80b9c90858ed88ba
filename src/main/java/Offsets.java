public final class Offsets
{

    /**
     * Three more pixels than textBaseline, so it sits 5 pixels below the small font's baseline
     * position.
     */
    public static final int textPadding = (GameScreen.textBaseline + 3);
        
}
