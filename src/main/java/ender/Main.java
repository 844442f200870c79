/*
 * Runs a start window on the Swing event thread while the main thread polls a shared flag every
 * 100 ms. Either button records whether to host or join, raises the flag and hides the window. The
 * main thread then reads the nickname, address and fullscreen choice and hands them to Game,
 * exiting the process once the game returns.
 */
package ender;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Main extends JPanel {
	/**
	 * Written on the event thread and read by the main thread; because server is written before
	 * this volatile flag, main sees the right server value once ready is true.
	 */
	private static volatile boolean ready = false;
	private static Image logo;
	private static JFrame frame;
	private static TextField addressField;
	private static TextField nickField;
	private static Checkbox fullscreenCheck;
	private static boolean server;
	
	static class LogoImage extends JPanel {
		@Override
		public void paint(Graphics g) {
			// Passing the panel as image observer lets it repaint as the asynchronously loaded
			// logo arrives.
			g.drawImage(logo, 0, 0, this);
		}
	}
	
	public static void createStartWindow() {
		frame = new JFrame("Ender");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, each component is placed only by its own setBounds pixel rectangle
		// inside the 390 by 350 frame.
		frame.getContentPane().setLayout(null);
		frame.setBackground(new Color(234,234,234));
		frame.setSize(390,350);
		
		LogoImage logoImage = new LogoImage();
		logoImage.setBounds(0, 0, 390, 165);
		frame.getContentPane().add(logoImage);
		
		Label nickLabel = new Label("Nickname");
		nickLabel.setBounds(40, 165, 310, 20);
		frame.getContentPane().add(nickLabel);
		
		// Nickname
		nickField = new TextField("Player");
		nickField.setBounds(40, 185, 310, 20);
		frame.getContentPane().add(nickField);
		
		
		Label addressLabel = new Label("Address");
		addressLabel.setBounds(40, 215, 310, 20);
		frame.getContentPane().add(addressLabel);
		
		addressField = new TextField("localhost");
		addressField.setBounds(40, 235, 310, 20);
		frame.getContentPane().add(addressField);
		
		JButton button = new JButton("Start server");
		button.setMnemonic('S');
		button.setBounds(40, 275, 150, 20);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				server = true;
				ready = true;
				frame.setVisible(false);
			}
		});
		frame.getContentPane().add(button);
		
		button = new JButton("Join server");
		button.setMnemonic('J');
		button.setBounds(200, 275, 150, 20);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				server = false;
				ready = true;
				frame.setVisible(false);
			}
		});
		frame.getContentPane().add(button);
		
		fullscreenCheck = new Checkbox("Fullscreen");
		fullscreenCheck.setBounds(50, 300, 200, 20);
		frame.getContentPane().add(fullscreenCheck);
		
		
		frame.setResizable(false);
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		logo = Toolkit.getDefaultToolkit().getImage(Main.class.getClassLoader().getResource("images/logo.png"));
				
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createStartWindow();				
			}
		});
		
		// The buttons exist only after createStartWindow has filled every field, so the fields are
		// non-null once ready turns true.
		while(!ready) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		
		String address = addressField.getText();
		String nick = nickField.getText();
		boolean fullscreen = fullscreenCheck.getState();
				
		System.out.println("Starting game");
		Game game = new Game();
		game.address = address;
		// Blocks until the game ends; the exit then closes the hidden frame and any other threads.
		game.run(nick, server, fullscreen);
		
		System.exit(0);
	}
}
