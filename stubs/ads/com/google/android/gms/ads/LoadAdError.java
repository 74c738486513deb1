// Stand-in for the ads SDK, which no registry here serves: it shows no ads and reaches no ad service.
package com.google.android.gms.ads;

public class LoadAdError {
}
