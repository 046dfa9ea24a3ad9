/*
 * Draws and measures one menu entry whose look is picked by its integer type: a label over a
 * multi-line value box, a text-entry field with caret and ellipsis, a tournament name row, a
 * stepper with arrows, full-screen fills and tiled text panels, among others. For type 8, measure
 * must run before drawContent, because measure computes the line widths that drawing then uses to
 * fit each line. Many branches pass text through shared GameUtil string slots 182, 183 and 186, so
 * each use overwrites the previous contents. destroy releases the text ids that measure stores for
 * type 8, and types with no case of their own fall through to UiNode.
 */
package app;

import core.BaseScreen;
import core.GameLoop;
import core.Rect;
import core.ResourceManager;
import core.graphics.GraphicsContext;
import core.math.MathUtil;
import model.TournamentData;
import ui.UiNode;
import util.GameUtil;

public final class OptionItem extends UiNode {
	/**
	 * Label and value are set together by setContent; value is dereferenced without a null check
	 * when type 8 is drawn or measured.
	 */
	private String label;
	private String value;
	private boolean selected;
	/**
	 * Text ids produced by fitting each value line in measure; -1 means none has been stored yet.
	 */
	private int firstLineId = -1;
	private int secondLineId = -1;
	private int thirdLineId = -1;
	/**
	 * Widths for the label line and the value lines, computed in measure; they stay 0 until
	 * measure has run.
	 */
	private int firstLineWidth = 0;
	private int otherLineWidth = 0;

	/**
	 * Icon ids chosen by GameScreen's step choice, so each choice must be below the array length:
	 * 3, 5 and 4 respectively.
	 */
	private static final int[] oneStepIcons = new int[] { 233, 234, 235 };
	private static final int[] twoStepIcons = new int[] { 237, 238, 239, 240, 241 };
	private static final int[] threeStepIcons = new int[] { 245, 246, 247, 248 };

	/**
	 * Indexed by GameScreen's current tab, which must therefore be 0, 1 or 2.
	 */
	public static final int[] modeIcons = new int[] { 391, 393, 392 };

	protected final UiNode newInstance() {
		// Creates a new, empty OptionItem; label, value and the stored line ids start unset.
		return new OptionItem();
	}

	// Lines in the value are separated by a literal backslash-n sequence.
	private boolean hasMultipleLines() {
		// A separator at index 0 does not count; "A\\nB" gives index 1 and returns true.
		return this.value != null && this.value.indexOf("\\n") > 0;
	}

	protected final void drawContent(GraphicsContext graphics, int x, int y, boolean focused, boolean active) {
		switch (this.type) {
			case 1:
				// Only subtypes 8, 10 and 11 are shifted right by the padding before the base
				// drawing.
				if (this.getSubType() == 8 || this.getSubType() == 10 || this.getSubType() == 11) {
					x += this.padding;
				}
				super.drawContent(graphics, x, y, focused, active);
				return;
			case 4: {
				// Fills the bounds only for fill mode 3, or fill mode 1 with this exact colour; in
				// either case execution then reaches the base drawContent after the switch.
				if (this.fillMode != 3 && (this.fillMode != 1 || this.fillColor != -3373056)) {
					break;
				}
				int previousColor = graphics.setColor(this.fillColor);
				graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.right - this.bounds.left,
						this.bounds.bottom - this.bounds.top);
				graphics.setColor(previousColor);
				break;
			}
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			case 8: {
				int lineHeight = GameUtil.getFontHeight(this.getFont()) - 3;
				int charWidth = GameUtil.getCharWidth('W', this.getFont());
				boolean multipleLines = this.hasMultipleLines();
				int valueImage = 14;
				// A selected entry draws its value box with image 175 instead of 14, matching the
				// size that measure used.
				if (this.selected) {
					valueImage = 175;
				}

				graphics.drawImage(this.getBackgroundImage(), this.bounds.left, this.bounds.top, 20);
				graphics.drawImage(valueImage, this.bounds.right, this.bounds.bottom, 40);
				int textX = this.bounds.left + charWidth;
				int textY = this.bounds.top + (ResourceManager.getHeight(this.getBackgroundImage()) >> 1);
				GameUtil.setString(182, this.label);
				// The label is copied into slot 182 and drawn fitted to firstLineWidth from
				// measure.
				GameScreen.drawFittedString(3, graphics, 182, this.getFont(), textX, textY, 6, this.firstLineWidth, true);
				textX = this.bounds.right - ResourceManager.getWidth(valueImage) + charWidth;
				textY = this.bounds.bottom - (ResourceManager.getHeight(valueImage) >> 1);
				if (multipleLines) {
					// With several lines, drawing starts one line height above the middle of the
					// value box.
					textY -= lineHeight;
				}

				int index;
				// Advancing by index + 2 skips the two-character separator; for "ab\\ncd" the loop
				// draws "ab" from 0 to 2, then restarts at 4 and draws "cd" to the end.
				for (int start = 0; start < this.value.length(); start = index + 2) {
					if ((index = this.value.indexOf("\\n", start)) < 0) {
						index = this.value.length();
					}

					GameUtil.setString(183, this.value.substring(start, index));
					GameScreen.drawFittedString(3, graphics, 183, this.getFont(), textX, textY, 6, this.otherLineWidth, true);
					textY += lineHeight;
				}
				return;
			}
			case 9:
				GameScreen.getInstance().drawItem(graphics, this);
				return;
			case 10:
				GameScreen.getInstance().drawItemOverlay(graphics, this);
				return;
			case 11: {
				Rect itemRect = this.getBounds();
				int textId;
				if ((textId = this.getTextId()) >= 0) {
					int anchor = this.getAnchor();
					int font = this.getFont();
					int previousFont = graphics.getFont();
					graphics.setFont(font);
					String text = GameUtil.getString(textId);
					int inputMode = GameScreen.getInstance().getInputMode();
					boolean forceFullText = GameScreen.getInstance().isFullTextForced();
					boolean isEmpty = text.length() < 1;
					// In input mode 49 an empty field shows text 405 in place of the caret, unless
					// full text is forced.
					if (isEmpty && !forceFullText && inputMode == 49) {
						graphics.drawString(405, x, y, anchor);
						graphics.setFont(previousFont);
						return;
					}

					int startIndex = textId;
					// Text wider than image 19 minus 32 pixels is shortened with "..." around the
					// caret.
					int maxTextWidth = ResourceManager.getWidth(19) - 32;
					boolean needsEllipsis = false;
					int caret = GameScreen.getInstance().getCaretPosition();
					int textStartIndex = caret;
					if (GameUtil.getTextWidth(textId, font) > maxTextWidth) {
						needsEllipsis = true;
						// Slot 186 first holds "..." only to measure its width, then is
						// overwritten with the real text.
						GameUtil.setString(186, "...");
						int ellipsisWidth = GameUtil.getTextWidth(186, font);
						GameUtil.setString(186, text);
						int headWidth = GameUtil.getSubstringWidth(186, 0, caret, font);
						// The tail is measured from one character before the caret, or from 0 when
						// the caret is at 0 or 1.
						int tailWidth = GameUtil.getSuffixWidth(186, caret > 1 ? caret - 1 : 0, font);
						int availableWidth = maxTextWidth - ellipsisWidth;
						boolean headTooWide = headWidth >= maxTextWidth;
						boolean tailTooWide = tailWidth >= maxTextWidth;
						boolean headOverflow = headTooWide || (tailTooWide && headWidth >= availableWidth);
						boolean tailOverflow = tailTooWide || (headTooWide && tailWidth >= availableWidth);
						int visibleWidth = GameUtil.getSuffixWidth(186, 0, font);
						// Only the end overflows: the loop shrinks the prefix length until it fits
						// availableWidth, then keeps that prefix plus "...".
						if (tailOverflow && !headOverflow) {
							int count = 0;
							for (; visibleWidth > availableWidth; visibleWidth = GameUtil.getSubstringWidth(186, 0, text.length() - count++, font)) {
							}

							GameUtil.setString(186, GameUtil.getString(186).substring(0, text.length() + 1 - count) + "...");
						} else if (!tailOverflow && headOverflow) {
							int count = 0;
							for (; visibleWidth > availableWidth; visibleWidth = GameUtil.getSuffixWidth(186, count++, font)) {
							}

							GameUtil.setString(186, "..." + GameUtil.getString(186).substring(count));
							// Shifts the caret index into the shortened string: caret 10 with 4
							// characters dropped and 3 dots added becomes 10 - 4 + 3 = 9.
							textStartIndex = textStartIndex - count + 3;
						}

						text = GameUtil.getString(186);
						startIndex = 186;
					}

					boolean typing = GameScreen.getInstance().isTyping();
					boolean showCaret = !GameScreen.getInstance().isCaretHidden();
					int fontHeight = GameUtil.getFontHeight(font);
					// The caret top is the larger of two values: vertically centred in the item
					// minus half the line gap, or half a font height above y.
					int caretY = Math.max(itemRect.top + (itemRect.getHeight() - fontHeight >> 1) - (this.lineGap >> 1),
							y - (fontHeight >> 1));
					int textRight = itemRect.right - this.padding;
					if (needsEllipsis) {
						// The shortened text is centred, so its right edge is the item centre plus
						// half its width; left 0, width 200 and text width 100 give 150.
						textRight = itemRect.left + (itemRect.right - itemRect.left + GameUtil.getTextWidth(186, font) >> 1);
					}

					int caretX = 0;
					int caretWidth = 2;
					if (text != null && text.length() > 0) {
						// textLeft is where the character at textStartIndex begins, found by
						// measuring from there to the end and subtracting that width from
						// textRight.
						int textLeft = textRight - GameUtil.getSubstringWidth(startIndex, textStartIndex,
								text.length() - textStartIndex, graphics.getFont());
						if (typing) {
							if (showCaret) {
								if (textStartIndex > 0) {
									// While typing, the caret is as wide as the character before
									// it and sits just left of textLeft.
									caretWidth = GameUtil.getCharWidth(text.charAt(textStartIndex - 1), font);
								} else {
									caretWidth = 2;
								}

								caretX = textLeft - caretWidth - 1;
							}
						} else {
							caretX = textLeft;
						}
					} else {
						caretX = itemRect.left;
					}

					if (showCaret) {
						graphics.saveClip();
						// The clip keeps the caret inside its own column, from the parent's
						// scrolled top down to the height of image 19.
						graphics.setClip(caretX, this.getParent().getBounds().top + this.getParent().getScrollY(), caretWidth,
								ResourceManager.getHeight(19));
						graphics.setColor(8947848);
						graphics.fillRect(caretX, caretY, caretWidth,
								Math.min(fontHeight + this.lineGap, ResourceManager.getHeight(19)));
						graphics.restoreClip();
					}

					GameScreen.drawText(graphics, text, x, y, anchor);
					graphics.setFont(previousFont);
				}
				return;
			}
			case 12: {
				TournamentData data = GameScreen.getInstance().getTournamentData();
				String text = "";
				// The tournament index comes from the parent's tag; with no tournament data the
				// name is empty.
				int idx = BaseScreen.extractIndex(this.getParent().getTag());
				if (data != null) {
					text = data.getName(idx);
				}

				GameUtil.setString(182, text);
				int font = this.getFont();
				int previousFont = graphics.getFont();
				graphics.setFont(font);
				graphics.drawString(182, x, y, 20);
				graphics.setFont(previousFont);
				// An extra marker image is drawn at the right screen edge when this entry's count
				// is at least 1.
				if (data != null && data.getCount(idx) >= 1) {
					graphics.drawImage(39, GameScreen.getInstance().getScreenWidth() - ResourceManager.getWidth(39), y, 20);
				}
				return;
			}
			case 13:
				GameScreen.getInstance().drawExtra(graphics);
				return;
			case 14: {
				int anchor = this.getAnchor();
				int font = this.getFont();
				int previousFont = graphics.getFont();
				graphics.setFont(font);
				GameScreen.drawText(graphics, this.value, x, y, anchor);
				graphics.setFont(previousFont);
				return;
			}
			case 15: {
				int anchor = this.getAnchor();
				int font = this.getFont();
				int previousFont = graphics.getFont();
				graphics.setFont(font);
				int topBottom = this.getParent().findChild(47).getBounds().bottom;
				// Centres the text between the bottom of sibling 47 and y: bottom 100, y 140 and
				// font height 20 give 100 + (140 - 100 - 20) / 2 = 110.
				int textY = topBottom + (y - topBottom - GameUtil.getFontHeight(font) >> 1);
				GameScreen.drawText(graphics, this.value, x, textY, anchor);
				graphics.setFont(previousFont);
				return;
			}
			case 16:
			case 17: {
				int charWidth = GameUtil.getCharWidth('W', this.getFont());
				int step = this.getStep();
				// With fewer than four siblings the step is raised by one, so the same item can
				// show a different stepper.
				if (this.getParent() != null && this.getParent().getChildCount() < 4) {
					++step;
				}

				int shownValue = -1;
				int titleId = -1;
				// Type 17 always shows the mode icon; steps outside 0 to 3 leave both the value
				// and the title id at -1.
				if (this.type == 17) {
					shownValue = modeIcons[GameScreen.getInstance().getTab()];
					titleId = 395;
				} else if (step == 1) {
					shownValue = oneStepIcons[GameScreen.getInstance().getOneStepChoice()];
					titleId = 232;
				} else if (step == 2) {
					shownValue = twoStepIcons[GameScreen.getInstance().getTwoStepChoice()];
					titleId = 236;
				} else if (step == 3) {
					shownValue = threeStepIcons[GameScreen.getInstance().getThreeStepChoice()];
					titleId = 244;
				} else if (step == 0) {
					shownValue = GameScreen.getInstance().getNumberValue();
					titleId = 289;
				}

				graphics.drawImage(this.getBackgroundImage(), this.bounds.left, this.bounds.top, 20);
				int valueHeight = ResourceManager.getHeight(14);
				int valueWidth = ResourceManager.getWidth(14);
				graphics.drawImage(14, this.bounds.right, this.bounds.bottom, 40);
				int textX = this.bounds.left + charWidth;
				int textY = this.bounds.top + (ResourceManager.getHeight(this.getBackgroundImage()) >> 1);
				GameScreen.drawFittedString(5, graphics, titleId, this.getFont(), textX, textY, 6,
						ResourceManager.getWidth(this.getBackgroundImage()) - (charWidth << 1), true);
				int valueLeft = this.bounds.right - valueWidth;
				// The value area runs from the left edge of image 14 to the item's right edge,
				// capped at the screen width, and the value is centred in it.
				int valueRight = Math.min(GameScreen.getInstance().getScreenRect().getWidth(), this.bounds.right);
				int valueX = valueLeft + (valueRight - valueLeft >> 1);
				int valueY = this.bounds.bottom - (valueHeight >> 1);
				// Step 0 draws the plain number as text; the other steps put their chosen icon id
				// into slot 183 and draw that.
				if (step == 0) {
					GameScreen.drawText(graphics, String.valueOf(shownValue), valueX, valueY, 3);
				} else {
					GameUtil.setNumber(183, shownValue);
					graphics.drawString(183, valueX, valueY, 3);
				}

				// Background 19 gets the larger arrow pair; both pairs are positioned with the
				// widths of images 8 and 121.
				boolean largeArrows = this.getBackgroundImage() == 19;
				int leftArrowX = valueLeft + 2 + (ResourceManager.getWidth(8) >> 1);
				int rightArrowX = valueRight - 2 - (ResourceManager.getWidth(121) >> 1);
				graphics.drawImage(largeArrows ? 8 : 17, leftArrowX, valueY, 3);
				graphics.drawImage(largeArrows ? 121 : 74, rightArrowX, valueY, 3);
				return;
			}
			case 18:
				AppConfig.drawScreen(graphics);
				return;
			case 20:
				return;
			case 21: {
				int previousColor = graphics.setColor(-16706784);
				graphics.fillRect(0, 0, GameScreen.getInstance().getScreenWidth(), GameScreen.getInstance().getScreenHeight());
				graphics.setColor(previousColor);
				graphics.drawImage(87, this.bounds.left, this.bounds.top, 3);
				return;
			}
			case 22: {
				// The panel is drawn 6 pixels lower than the given y.
				y += 6;
				int textId;
				if ((textId = this.getTextId()) >= 0) {
					int tileHeight = ResourceManager.getHeight(134);
					int boundsHeight = this.bounds.getHeight();
					graphics.saveClip();
					int curX = this.bounds.left - 2;
					int clipWidth = this.bounds.getWidth() + 4;
					// The clip extends 2 pixels past the bounds on every side and ends at y, so
					// the panel lies above the text baseline.
					int curY = y - boundsHeight - 2;
					int clipHeight = this.bounds.getHeight() + 4;
					int clipBottom = curY + clipHeight;
					graphics.setClip(curX, curY, clipWidth, clipHeight);

					// Tiles image 134 downward until it covers the clip; the clip trims the part
					// of the last tile that runs past it.
					for (int tileY = curY; tileY < clipBottom; tileY += tileHeight) {
						drawTile(graphics, 134, x, tileY, 17);
					}

					graphics.restoreClip();
					int font = this.getFont();
					int previousFont = graphics.getFont();
					graphics.setFont(font);
					graphics.drawWrappedText(textId, this.lines, x, y, this.getAnchor());
					graphics.setFont(previousFont);
				}
				return;
			}
			case 23: {
				int font = this.getFont();
				int previousFont = graphics.getFont();
				graphics.setFont(font);
				graphics.drawString(this.getTextId(), x, y, 20);
				graphics.setFont(previousFont);
				return;
			}
			default:
				break;
		}

		super.drawContent(graphics, x, y, focused, active);
	}

	private static void drawTile(final GraphicsContext graphics, final int imageId, final int x, final int y,
			final int anchor) {
		graphics.drawImage(imageId, x, y, anchor);
	}

	public final void destroy() {
		// Only type 8 holds these ids; each one is released and the widths are reset before the
		// base cleanup.
		if (this.type == 8) {
			GameUtil.releaseText(this.firstLineId);
			GameUtil.releaseText(this.secondLineId);
			GameUtil.releaseText(this.thirdLineId);
			GameUtil.releaseText(this.marqueeTextId);
			this.firstLineWidth = 0;
			this.otherLineWidth = 0;
		}

		super.destroy();
	}

	protected final void measure(Rect parentSize) {
		int width = parentSize.getWidth();

		// Cases that break leave the bounds unchanged, because super.measure is only called from
		// default.
		switch (this.type) {
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			case 8: {
				int itemHeight = ResourceManager.getHeight(14);
				int valueWidth = ResourceManager.getWidth(14);
				if (this.selected) {
					itemHeight = ResourceManager.getHeight(175);
					valueWidth = ResourceManager.getWidth(175);
				}

				int backgroundWidth = ResourceManager.getWidth(this.getBackgroundImage());
				// Height is the background plus the value box, which uses image 175 when selected,
				// as in drawing.
				int totalHeight = ResourceManager.getHeight(this.getBackgroundImage()) + itemHeight;
				this.bounds.right = backgroundWidth;
				this.bounds.bottom = totalHeight;
				int charWidth = GameUtil.getCharWidth('W', this.fontId);
				GameUtil.setString(182, this.label);
				int labelX = this.bounds.left + charWidth;
				this.firstLineWidth = GameScreen.getInstance().getScreenWidth() - labelX;
				if (this.getBackgroundImage() >= 0) {
					// The label width is limited by the screen edge and by the background less one
					// W-width of margin on each side.
					this.firstLineWidth = Math.min(this.firstLineWidth,
							ResourceManager.getWidth(this.getBackgroundImage()) - (charWidth << 1));
				}

				int fittedId;
				// When the label is too wide and fitting returns a new id, the previous marquee id
				// is released before it is replaced.
				if (GameUtil.getTextWidth(182, this.getFont()) > this.firstLineWidth
						&& (fittedId = GameUtil.fitString(182, this.firstLineWidth, this.fontId)) != 182) {
					GameUtil.releaseText(this.marqueeTextId);
					this.marqueeTextId = fittedId;
				}

				int valueX = this.bounds.right + (this.getMargin() << 1) - valueWidth + charWidth;
				this.otherLineWidth = Math.min(GameScreen.getInstance().getScreenWidth() - valueX, valueWidth - (charWidth << 1));
				int start = 0;
				int line = 0;

				while (start < this.value.length()) {
					int index;
					if ((index = this.value.indexOf("\\n", start)) < 0) {
						index = this.value.length();
					}

					GameUtil.setString(183, this.value.substring(start, index));
					int lineId;
					// Each fitted line id is stored by line number; a fourth or later line
					// replaces the third, and the old id is released first.
					if ((lineId = GameUtil.fitString(183, this.otherLineWidth, this.fontId)) != 183) {
						if (line == 0) {
							GameUtil.releaseText(this.firstLineId);
							this.firstLineId = lineId;
						} else if (line == 1) {
							GameUtil.releaseText(this.secondLineId);
							this.secondLineId = lineId;
						} else {
							GameUtil.releaseText(this.thirdLineId);
							this.thirdLineId = lineId;
						}
					}

					start = index + 2;
					line++;
				}
				return;
			}
			case 9:
				// Types 9, 10 and 13 take no space; GameScreen draws them separately.
				this.bounds.right = 0;
				this.bounds.bottom = 0;
				return;
			case 10:
				this.bounds.right = 0;
				this.bounds.bottom = 0;
				return;
			case 11:
				if (this.textId >= 0) {
					// The field width is capped at the parent width minus 16.
					this.bounds.right = Math.min(GameUtil.getTextWidth(this.textId, this.fontId), width - 16);
					this.bounds.bottom = GameUtil.getLinesHeight(this.lines, this.fontId);
					return;
				}
				break;
			case 12: {
				TournamentData data = GameScreen.getInstance().getTournamentData();
				String text = "";
				// The name index is this item's own tag shifted right by 10 bits, while drawing
				// reads it from the parent's tag.
				int menuIndex = this.getTag() >> 10;
				if (data != null) {
					text = data.getName(menuIndex);
				}

				GameUtil.setString(182, text);
				GameUtil.wrapText(182, this.fontId, width);
				this.bounds.right = Math.min(GameUtil.getTextWidth(182, this.fontId), width);
				this.bounds.bottom = GameUtil.getLinesHeight(this.lines, this.fontId);
				return;
			}
			case 13:
				this.bounds.right = 0;
				this.bounds.bottom = 0;
				return;
			case 14:
				if (this.value != null) {
					this.bounds.right = width;
					this.bounds.bottom = GameUtil.getLinesHeight(this.lines, this.fontId);
					return;
				}
				break;
			case 15: {
				int imageWidth = ResourceManager.getWidth(86);
				int imageHeight = ResourceManager.getHeight(86);
				this.bounds.right = imageWidth;
				this.bounds.bottom = imageHeight;
				return;
			}
			case 16:
			case 17: {
				int itemWidth = ResourceManager.getWidth(this.getBackgroundImage());
				int itemHeight = ResourceManager.getHeight(this.getBackgroundImage()) + ResourceManager.getHeight(14);
				this.bounds.right = this.bounds.left + itemWidth;
				this.bounds.bottom = itemHeight;
				return;
			}
			case 18:
				this.bounds.top = 0;
				this.bounds.left = 0;
				this.bounds.right = GameScreen.getInstance().getScreenWidth();
				this.bounds.bottom = GameScreen.getInstance().getScreenHeight();
				return;
			case 20:
				return;
			case 21:
				this.bounds.left = 0;
				this.bounds.top = 0;
				return;
			case 22:
				if (this.textId >= 0) {
					// A positive fixed width overrides the parent width, and padding comes off
					// both sides: width 240 and padding 8 leave 224.
					int availableWidth = (this.fixedWidth > 0 ? this.fixedWidth : width) - 2 * this.padding;
					this.lines = GameUtil.wrapText(this.textId, this.fontId, availableWidth);
					this.bounds.right = Math.min(GameUtil.getWrappedWidth(this.textId, this.lines, this.fontId), availableWidth);
					this.bounds.bottom = GameUtil.getLinesHeight(this.lines, this.fontId);
					return;
				}
				break;
			case 23:
				this.bounds.left = 0;
				this.bounds.right = width;
				this.bounds.bottom = GameUtil.getLinesHeight(this.lines, this.fontId);
				return;
			default:
				super.measure(parentSize);
				break;
		}

	}

	public final void setContent(String label, String value, boolean selected) {
		this.label = label;
		this.value = value;
		this.selected = selected;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}

	protected final void drawPulse(GraphicsContext graphics, boolean focused, boolean active) {
		int previousColor = graphics.getColor();
		// The alpha swings around 185 by 70 times the sine, shifted back by 10 bits; the angle
		// moves 30 per frame and wraps at 1024.
		int alpha = 185 + (70 * MathUtil.sin(30 * GameLoop.getInstance().getFrameCount() % 1024) >> 10);
		// Puts alpha in the top byte over all-ones lower 24 bits, so the pulse takes this colour
		// until the previous one is restored.
		graphics.setColor((alpha << 24) + 16777215);
		super.drawPulse(graphics, focused, active);
		graphics.setColor(previousColor);
	}
}
