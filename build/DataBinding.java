// The data binding step that the Android build runs before compiling, with the real compiler:
// strips the binding expressions from the layouts (into <out>/res), writes the layout info
// and the abstract binding classes (ActivityXxxBinding) that kapt's processor completes.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import java.io.File;
import java.util.List;

public class DataBinding {
    // args: package, res folder, out folder, source out folder, unpacked AARs folder
    public static void main(String[] a) throws Exception {
        // Arguments by position: a[0] package, a[1] res folder, a[2] out folder, a[3] source out
        // folder, a[4] unpacked AARs folder.
        String pkg = a[0];
        File out = new File(a[2]), info = new File(out, "layout-info"), classLog = new File(out, "class-log"),
                incremental = new File(out, "incremental");
        classLog.mkdirs();
        incremental.mkdirs();
        var writer = new DataBindingBuilder().createJavaFileWriter(new File(a[3]));
        // The identity lookup maps each layout back to itself, so the layout info names the files
        // as read from a[1].
        var processor = new LayoutXmlProcessor(pkg, writer, f -> f, true);
        // Not incremental, so every layout under a[1] is processed; view binding off, data binding
        // on.
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(a[1]), new File(out, "res")), false, true);
        // Must come before the binder, which reads the layout info from this folder.
        processor.writeLayoutInfoFiles(info);
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), info,
                List.of(new File(a[4])), classLog, incremental, pkg, false, null, true, false, true)), null)
                .generateAll(writer);
    }
}
