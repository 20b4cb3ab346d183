/* Stand-in for the game's native library libhellocpp.so (the cocos2d-x game), which cannot be had:
   built empty by gcc so that MainActivity.loadCLib's System.loadLibrary("hellocpp") loads for real. */
