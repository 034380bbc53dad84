package oscar

import java.nio.file.{Files, Path, Paths}

import org.junit.Assert.assertEquals

import scala.io.Source

/** Runs a program in a child JVM whose working directory holds copies of its data files. */
object ProgramRunner {

  def run(mainClass: String, dataFiles: String*): (Path, String) = run(true, mainClass, dataFiles: _*)

  /** As above; the exit code is asserted to be 0 only when checkExit. */
  def run(checkExit: Boolean, mainClass: String, dataFiles: String*): (Path, String) = {
    val dir = Files.createTempDirectory("run")
    for (file <- dataFiles) {
      val target = dir.resolve(file)
      Files.createDirectories(target.getParent)
      Files.copy(Paths.get(file), target)
    }
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
      .directory(dir.toFile).redirectErrorStream(true).start()
    val output = Source.fromInputStream(process.getInputStream).mkString
    val exit = process.waitFor()
    if (checkExit) assertEquals(output, 0, exit)
    (dir, output)
  }
}
