/**
 * Parallel tables indexed 0 to 9, where entry 0 is zero in every table. maxValue evaluates to
 * 65531.
 */
public interface DeflateTables {
   int maxValue = Math.min(65535, 65531);
   int[] smallSizes = new int[]{0, 4, 4, 4, 4, 8, 8, 8, 32, 32};
   int[] lengthBases = new int[]{0, 4, 5, 6, 4, 16, 16, 32, 128, 258};
   int[] lengthLimits = new int[]{0, 8, 16, 32, 16, 32, 128, 128, 258, 258};
   int[] offsetSizes = new int[]{0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};
   int[] runBits = new int[]{0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
}
