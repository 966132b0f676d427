public class ResourceGenerator { public static void main(String[] a) {} }
