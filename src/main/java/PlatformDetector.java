/**
 * Sets four static key codes from the microedition.platform property. With PageWindow.platformMode
 * 2 the first row of platformParams is used, and keyBack takes that row's value only when the
 * property equals "MTK", otherwise -8. In any other mode the first platformKeys entry found in the
 * property wins, in array order, and with no match the defaults stay. hasFileApi reports whether
 * either FileConnection class loads.
 */
public final class PlatformDetector {
   private static final String[] platformKeys = new String[]{"SIE", "SonyEricsson", "Nokia", "Motorola", "j2me"};
   private static final int[][] platformParams = new int[][]{{-1, -4, -65535, -12}, {-6, -7, -11, -8}, {-6, -7, -65535, -8}, {-21, -22, -65535, 65535}, {-6, -7, -65535, -8}};
   public static int keyLeft = -6;
   public static int keyRight = -7;
   public static int keyClear = -65535;
   public static int keyBack = -8;
   private static final String platform = System.getProperty("microedition.platform");

   public static final void detectPlatform() {
      if (PageWindow.platformMode == 2) {
         keyLeft = platformParams[0][0];
         keyRight = platformParams[0][1];
         keyClear = platformParams[0][2];
         keyBack = "MTK".equals(System.getProperty("microedition.platform")) ? platformParams[0][3] : -8;
      } else {

         for(int i = 0; i < platformKeys.length; ++i) {
            if (platformContains(platformKeys[i])) {
               keyLeft = platformParams[i][0];
               keyRight = platformParams[i][1];
               keyClear = platformParams[i][2];
               keyBack = platformParams[i][3];
               return;
            }
         }
      }
   }

   public static final boolean platformContains(String part) {
      boolean found = false;
      // A null platform property gives false for every part.
      if (platform != null && platform.indexOf(part) != -1) {
         found = true;
      }

      return found;
   }

   public static final boolean hasFileApi() {

      if (classExists("com.siemens.mp.io.file.FileConnection")) {
         return true;
      } else if (classExists("javax.microedition.io.file.FileConnection")) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean classExists(String className) {
      try {
         Class.forName(className);
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }
}
