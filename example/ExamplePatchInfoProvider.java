/*
 * Parses the offer file line by line into PatchInfo objects and picks up the install delay in the
 * same pass. getScheduleTime therefore reflects a delay only after getPatchesToApply has run.
 * Before that, or when the file never had an installAfterMinutes line, the delay is 0 and the time
 * is now, and a later file without the line keeps the earlier value. A line that fits neither form
 * stops the whole read with an exception.
 */
import com.adventnet.persistence.internal.AppResources;
import com.zoho.autoupgrade.PatchInfo;
import com.zoho.autoupgrade.PatchInfoProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The product's part: offers the patches listed in conf/offered-patches.txt of the server home, read anew on
 * each call. A line "installAfterMinutes N" gives the install time; every other line that is not blank or a
 * # comment is a patch, eight values split by spaces: productName baseVersion patchVersion downloadLink
 * sha512 signerThumbprint fileName validity (yyyy-mm-dd, or - for none).
 */
public class ExamplePatchInfoProvider implements PatchInfoProvider {
	private long installAfterMinutes;

	@Override
	public List<PatchInfo> getPatchesToApply() throws Exception {
		List<PatchInfo> patches = new ArrayList<>();
		for (String line : Files.readAllLines(new File(AppResources.SERVER_HOME, "conf/offered-patches.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] values = line.trim().split("\\s+");
			// A blank line trims to a single empty value, so blank lines and # lines are both
			// skipped here.
			if (values[0].isEmpty() || values[0].startsWith("#")) {
				continue;
			} else if (values.length == 2 && values[0].equals("installAfterMinutes")) {
				installAfterMinutes = Long.parseLong(values[1]);
			} else if (values.length == 8) {
				// Date.valueOf throws IllegalArgumentException unless the eighth value is - or in
				// yyyy-mm-dd form.
				patches.add(new PatchInfo(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7].equals("-") ? null : Date.valueOf(values[7])));
			} else {
				throw new IllegalArgumentException("cannot read the patch line: " + line);
			}
		}
		return patches;
	}

	@Override
	public Date getScheduleTime() {
		// Minutes become milliseconds: 30 gives a time 1,800,000 ms after now.
		return new Date(System.currentTimeMillis() + installAfterMinutes * 60000);
	}
}
