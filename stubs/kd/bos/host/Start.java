// Platform stand-in: placeholder start.
package kd.bos.host;
public class Start { public static void main(String[] a) { System.out.println("start"); } }
