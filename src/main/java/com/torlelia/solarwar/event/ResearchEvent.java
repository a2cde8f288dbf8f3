/*
 * Announces finished research to one faction with a popup that offers the research screen,
 * deferring or pausing, and also posts a short log message.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.strategic.TechPopup;

public class ResearchEvent extends GameEvent
{
	private final Faction faction;
	private final Tech tech;
	
	public ResearchEvent(World world, Faction faction, Tech tech)
	{
		super(world);

		this.faction = faction;
		this.tech = tech;
	}

	@Override
	public boolean concernsFaction(Faction faction)
	{
		// Identity comparison against the faction given at construction.
		return faction == this.faction;
	}

	@Override
	public Type getType()
	{
		return Type.RESEARCHDONE;
	}

	public Tech getTech()
	{
		return tech;
	}

	@Override
	public void popup(final StrategicMode mode)
	{
		StringBuilder message = new StringBuilder();
		message.append("We have finished our research on \"");
		message.append(tech.getName());
		message.append("\".");
		// With a report, the plain text is set off by blank lines before the question; without
		// one, a single space joins the two sentences.
		if (tech.getReport() != null) {
			message.append("\n\n");
			message.append(tech.getReportTextPlain());
			message.append("\n\n");
		} else {
			message.append(" ");
		}
		message.append("Do you wish to assign a new project?");
		MultipleChoicePopup popup = new MultipleChoicePopup(
			mode,
			"Research project complete",
			message.toString());
		ShadedButton openResearchButton = new ShadedButton(
				"Open the research screen.");
		openResearchButton.addCallback(new Runnable()
		{
			@Override
			public void run() {
				// The research screen is opened with the completed tech passed along.
				TechPopup tp = 
					new TechPopup(mode, faction, tech);
				tp.openPopup();
			}
		});
		popup.addButton(openResearchButton, true);
		ShadedButton laterButton = new ShadedButton(
				"I will assign a new project later.");
		// This button has no callback attached.
		popup.addButton(laterButton, true);
		ShadedButton pauseButton = new ShadedButton("Pause the game.");
		pauseButton.addCallback(new Runnable() {
			@Override
			public void run()
			{
				mode.pauseWorld();
			}
		});
		popup.addButton(pauseButton, true);
		// The popup does not pause the world on its own; pausing is left to the pause button, and
		// the log message is posted as well.
		popup.openPopup();
		
		message(mode);
	}

	@Override
	public void message(StrategicMode mode)
	{
		mode.addMessage("Research on \"" + tech.getName() + "\" complete.");
	}

}
