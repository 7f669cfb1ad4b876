// Stand-in for LaunchProject, the program GalteVel launches, which can't be had here.
// Started as `java stubs/LaunchProject.java ARGS...`: it prints the arguments it was given and exits 0.
public class LaunchProject {
    public static void main(String[] args) {
        System.out.println("LaunchProject stand-in: " + String.join(" ", args));
    }
}
