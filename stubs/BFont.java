/* A stand-in for Processing alpha's BFont, not the engine itself:
   what loadFont() returns. The sketch draws no text, so it holds nothing. */
public class BFont {
}
