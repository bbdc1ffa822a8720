/*
 * Declares the mod class registered under the id "itdiag"; the class itself holds no code.
 */
package br.almemex.itdiag;

import net.minecraftforge.fml.common.Mod;

@Mod("itdiag")
public class ItDiag {
}
