/**
 * The settings of compression levels 0 to 9, one table per setting, indexed by level; level 0
 * stores. maxStoredLength, the longest stored block written, evaluates to 65531.
 */
public interface DeflateTables {
   int maxStoredLength = Math.min(65535, 65531);
   int[] goodLengths = new int[]{0, 4, 4, 4, 4, 8, 8, 8, 32, 32};
   int[] maxLazyLengths = new int[]{0, 4, 5, 6, 4, 16, 16, 32, 128, 258};
   int[] niceLengths = new int[]{0, 8, 16, 32, 16, 32, 128, 128, 258, 258};
   int[] maxChains = new int[]{0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};
   int[] modes = new int[]{0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
}
