// Stand-in for the uni-app runtime's type of this name (the host program, which no registry serves):
// the base class of a plug-in's modules. Nothing of it is called.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
