/*
 * Classifies processor architecture strings as x86, Power or cluster, and builds a quoted,
 * comma-separated list of x86 names. Matching uses the fixed x86Platforms array plus an extra list
 * set at runtime by setAdditionalX86, held in static state that isX86 and
 * getX86PlatformsCommaDellimited both read.
 */
package com.ibm.license.mgmt.util.properties.business;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Platform {
  static final String  COPYRIGHT  = Copyright.COPYRIGHT;
  
  public static final String IA32ONWIN64 = "IA32ONWIN64";
  public static final String AMD64 = "AMD64";
  public static final String x86 = "x86";
  public static final String i386 = "i386";
  public static final String i586 = "i586";
  public static final String i686 = "i686";
  public static final String x86_64 = "x86_64";
  
  public static final String sparcv9 = "sparcv9";

  public static final String ia64 = "ia64";
  
  public static final String PPC = "ppc";
  public static final String PPC64 = "ppc64";
  public static final String POWERPC = "PowerPC";
  public static final String POWERPC64 = "PowerPC64";
  
  public static final String CLUSTER = "CLUSTER";
  
  /**
   * Holds both AMD64 and amd64; isX86 ignores case so this changes no match, but both appear in
   * the delimited list.
   */
  public static final String[] x86Platforms = {
    IA32ONWIN64,
    AMD64,
    AMD64.toLowerCase(Locale.US),
    x86,
    i386,
    i586,
    i686,
    x86_64
  };
  
  public static final String[] PowerPlatforms = {
    PPC,
    PPC64,
    POWERPC,
    POWERPC64
  };
  
  /**
   * Unlike isX86, these sets compare case-sensitively, so contains("X86") is false while
   * isX86("X86") is true; additional x86 names are not in them.
   */
  public static final Set X86_PLATFORMS_SET = Collections
      .unmodifiableSet(new HashSet(Arrays.asList(x86Platforms)));

  public static final Set POWER_PLATFORMS_SET = Collections
      .unmodifiableSet(new HashSet(Arrays.asList(PowerPlatforms)));

  /**
   * Array of additional platforms that shall be treated as x86
   */
  private static String[] additionalX86 = new String[0];
  
  /**
   * A null platform gives false, since equalsIgnoreCase treats null as unequal.
   */
  public static boolean isCluster(String platform) {
    return CLUSTER.equalsIgnoreCase(platform);
  }
  
  public static boolean isX86(String platform) {
    if (platform != null) {
      for(int i = 0; i < x86Platforms.length; i++) {
        if(x86Platforms[i].equalsIgnoreCase(platform)) {
          return true;
        }
      }
      for(int i = 0; i < additionalX86.length; i++) {
        if(additionalX86[i].equalsIgnoreCase(platform)) {
          return true;
        }
      }
    }
    return false;      
  }
  
  /**
   * Returns the stored array itself, so a caller writing into it changes later isX86 results.
   */
  public static String[] getAdditionalX86() {
    return additionalX86;
  }
  
  /**
   * Set string with additional X86 platforms
   * @param additionalX86
   */
  public static void setAdditionalX86(String additionalX86) {
    if (additionalX86 != null && additionalX86.length() != 0) {
      // Splits on commas without trimming: "a, b" stores "a" and " b", and isX86("b") then does
      // not match the second entry.
      Platform.additionalX86 = additionalX86.split(",");
    } else {
      Platform.additionalX86 = new String[0];
    }
  }
  
  public static String getX86PlatformsCommaDellimited() {
    String platforms = "";
    for(int i = 0; i < x86Platforms.length; i++) {
      platforms = platforms.concat("'" + x86Platforms[i] + "', ");
    }
    for(int i = 0; i < additionalX86.length; i++) {
      platforms = platforms.concat("'" + additionalX86[i] + "', ");
    }
    // Every earlier entry ends with a comma and space, and CLUSTER goes last so no separator
    // trails, e.g. 'IA32ONWIN64', ..., 'x86_64', 'CLUSTER'.
    platforms = platforms.concat("'" + CLUSTER +"'");
    return platforms;
  }
}
